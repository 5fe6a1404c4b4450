/*
 * Streams the body of an OkHttp response into a file called fileName inside directory and reports
 * progress to a DownloadListener. OkHttp calls onFailure when the request fails and onResponse
 * when a body arrives. The body is read in 2048-byte chunks, written to the file and turned into
 * percentages for onProgress. On success onComplete gets the file, its name and the directory. Any
 * exception while writing deletes the partial file and reports onError instead.
 */
package app.support;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadTask implements Callback {
    /**
     * 下载事件监听
     */
    public final DownloadListener listener;
    /**
     * 保存文件的本地路径，不带文件名
     */
    public final String directory;
    /**
     * 保存的文件名
     */
    public final String fileName;

    public DownloadTask(DownloadListener listener, String directory, String fileName) {
        this.listener = listener;
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onError(e.toString());
    }

    @Override
    public void onResponse(Call call, Response response) {
        byte[] buf = new byte[2048];
        InputStream is = null;
        int len;
        FileOutputStream fos = null;

        try {
            is = response.body().byteStream();

            // OkHttp gives -1 here when the server sends no length.
            long total = response.body().contentLength();
            long sum = 0;

            File dir = new File(directory);
            if (!dir.mkdirs()) dir.createNewFile();
            dir.getAbsolutePath();

            // FileOutputStream without append truncates an existing file of the same name, so a
            // repeated download starts again from zero bytes.
            File file = new File(directory, fileName);
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // For example, 1024 of 4096 bytes gives 25. This runs once per chunk of up to 2048
                // bytes, so a value can repeat; it is not reported when the length is unknown.
                int progress = (int) (sum * 1.0f / total * 100);

                if (total > 0) listener.onProgress(progress);
            }

            fos.flush();
            listener.onComplete(file, fileName, directory);
        } catch (Exception e) {
            // A partial file is removed before onError, so the listener never sees half-written
            // data under the final name.
            File file = new File(directory, fileName);
            if (file.exists()) {
                file.delete();
            }

            listener.onError(e.toString());
        } finally {
            // A failure while closing goes through onError too, and that call can follow an
            // onComplete that has already been sent.
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException er) {
                listener.onError(er.toString());
            }
        }
    }
}
