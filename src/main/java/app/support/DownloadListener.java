package app.support;

import java.io.File;

/**
 * 下载进度监听接口
 */
public interface DownloadListener {
    /**
     * @param progress 下载进度，[0 - 100]
     */
    void onProgress(int progress);

    /**
     * @param file     下载好的文件
     * @param name     文件名
     * @param fullPath 保存目录
     */
    void onComplete(File file, String name, String fullPath);

    /**
     * @param err 错误信息
     */
    void onError(String err);
}
