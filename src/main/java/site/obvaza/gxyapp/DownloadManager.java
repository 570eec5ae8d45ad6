/*
 * Downloads a URL into a Download folder under the app's external files directory and reports
 * progress, success or error to a callback on the main thread. download starts a probe task on a
 * new pool: a HEAD request reads the length, and a request for a single byte checks for a 206
 * answer. If either check fails, one thread fetches the file and resumes from an existing .tmp
 * file; otherwise THREAD_COUNT tasks each write their own byte range into a pre-sized .tmp file.
 * Both paths rename .tmp to the final name on success, and all tasks share the isCancelled flag
 * and the executor.
 */
package site.obvaza.gxyapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadManager {

    /**
     * Number of ranges a multi-thread download is split into; the pool gets one extra thread so
     * the probe task and all block tasks can run at once.
     */
    private static final int THREAD_COUNT = 32;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Context context;
    private final Handler mainHandler;
    /**
     * volatile so a cancel from the main thread is seen by the worker loops; download resets it,
     * so the same manager can download again after cancel.
     */
    private volatile boolean isCancelled = false;
    /**
     * Replaced on every download call, so shutdown and cancel act only on the most recent pool.
     */
    private ExecutorService executor;

    /**
     * Every method runs on the main looper through mainHandler; progress is capped at 99, so
     * onSuccess is the only completion signal.
     */
    public interface DownloadCallback {
        void onProgress(int progress);
        void onSuccess(File file);
        void onError(String error);
    }

    public DownloadManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void download(String url, String fileName, DownloadCallback callback) {
        isCancelled = false;
        // One thread for the probe task plus one per block.
        executor = Executors.newFixedThreadPool(THREAD_COUNT + 1);
        
        executor.execute(() -> {
            try {
                // 获取文件大小
                URL fileUrl = new URL(url);
                HttpURLConnection probeConn = (HttpURLConnection) fileUrl.openConnection();
                probeConn.setRequestMethod("HEAD");
                probeConn.setConnectTimeout(CONNECT_TIMEOUT);
                // getContentLength gives -1 when the length is unknown or does not fit in an int,
                // so such files take the single-thread path.
                int fileSize = probeConn.getContentLength();
                probeConn.disconnect();

                if (fileSize <= 0) {
                    // 不支持多线程，使用单线程下载
                    downloadSingleThread(url, fileName, callback);
                    return;
                }

                // 检查是否支持 Range 请求
                HttpURLConnection rangeConn = (HttpURLConnection) fileUrl.openConnection();
                // Asks for byte 0 only: a server that honours ranges answers 206, while one that
                // ignores them answers 200 with the whole body.
                rangeConn.setRequestProperty("Range", "bytes=0-0");
                rangeConn.setConnectTimeout(CONNECT_TIMEOUT);
                boolean supportsRange = (rangeConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
                rangeConn.disconnect();

                if (!supportsRange) {
                    downloadSingleThread(url, fileName, callback);
                    return;
                }

                // 多线程下载
                downloadMultiThread(url, fileName, fileSize, callback);

            } catch (Exception e) {
                // Failures in either probe, such as a malformed URL or a network error, end here,
                // and the exception's message is appended.
                postError(callback, "下载失败: " + e.getMessage());
                shutdown();
            }
        });
    }

    /**
     * Pre-sizes the .tmp file so each block task can seek to its own offset and write on its own,
     * then queues the block tasks on the same executor; whichever task finishes last reports the
     * result.
     */
    private void downloadMultiThread(String url, String fileName, int fileSize, DownloadCallback callback) {
        try {
            File downloadDir = new File(context.getExternalFilesDir(null), "Download");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            File outputFile = new File(downloadDir, fileName);
            File tempFile = new File(downloadDir, fileName + ".tmp");

            // 创建临时文件
            RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
            raf.setLength(fileSize);
            raf.close();

            // 计算每个线程的下载范围
            int blockSize = fileSize / THREAD_COUNT;
            AtomicLong downloadedBytes = new AtomicLong(0);
            AtomicInteger failedThreads = new AtomicInteger(0);
            // Each block that ran counts here once, so exactly one thread sees the last count.
            AtomicInteger finishedThreads = new AtomicInteger(0);

            for (int i = 0; i < THREAD_COUNT; i++) {
                final long start = i * blockSize;
                // Ranges are inclusive; with fileSize 1000, blockSize is 31, so block 0 covers
                // 0–30 and block 31 covers 961–999, and the last block takes the remainder.
                final long end = (i == THREAD_COUNT - 1) ? fileSize - 1 : start + blockSize - 1;

                executor.execute(() -> {
                    // A task that starts after cancel returns before it is counted, so the
                    // completion branch is never reached for a cancelled download.
                    if (isCancelled) return;

                    try {
                        downloadBlock(url, tempFile, start, end, downloadedBytes, fileSize, callback);
                    } catch (Exception e) {
                        // Failures are only counted here; the error is posted once, after every
                        // block has finished.
                        failedThreads.incrementAndGet();
                    }

                    // 检查是否完成
                    if (!isCancelled && finishedThreads.incrementAndGet() == THREAD_COUNT) {
                        if (failedThreads.get() > 0) {
                            // Any failed block makes the whole file unusable, so the partial .tmp
                            // is removed and nothing is resumed.
                            tempFile.delete();
                            postError(callback, "部分下载失败，请重试");
                        } else {
                            // 重命名文件
                            tempFile.renameTo(outputFile);
                            postSuccess(callback, outputFile);
                        }
                        // The last task stops its own pool; the other block tasks have already
                        // finished by then.
                        shutdown();
                    }
                });
            }
        } catch (Exception e) {
            postError(callback, "下载初始化失败");
            shutdown();
        }
    }

    /**
     * Streams one inclusive byte range into its slot of the .tmp file through a separate
     * RandomAccessFile, so no two tasks share a file pointer.
     */
    private void downloadBlock(String url, File tempFile, long start, long end, 
                               AtomicLong downloadedBytes, int totalSize, DownloadCallback callback) 
                               throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        try (InputStream input = conn.getInputStream();
             RandomAccessFile output = new RandomAccessFile(tempFile, "rw")) {
            output.seek(start);

            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // The 100 ms throttle is kept per block, so with 32 blocks the main thread can still
            // get up to 32 progress posts in each interval.
            long lastProgressTime = 0;

            // On cancel the loop stops early and leaves the block partly written.
            while ((len = input.read(buffer)) != -1 && !isCancelled) {
                output.write(buffer, 0, len);
                long currentDownloaded = downloadedBytes.addAndGet(len);

                // 每100ms更新一次进度
                long now = System.currentTimeMillis();
                if (now - lastProgressTime > 100) {
                    // Uses the shared total of all blocks: 5,000 of 20,000 bytes gives 25.
                    int progress = (int) (currentDownloaded * 100 / totalSize);
                    postProgress(callback, Math.min(progress, 99));
                    lastProgressTime = now;
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Fetches the whole file, or the rest of it, over one connection, resuming from the length of
     * an existing .tmp file.
     */
    private void downloadSingleThread(String url, String fileName, DownloadCallback callback) {
        try {
            File downloadDir = new File(context.getExternalFilesDir(null), "Download");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            File outputFile = new File(downloadDir, fileName);
            File tempFile = new File(downloadDir, fileName + ".tmp");

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            // 检查是否需要断点续传
            long existingLength = 0;
            // A leftover .tmp file, for example one kept after a cancel, is treated as a
            // downloaded prefix, and only the bytes after it are requested.
            if (tempFile.exists()) {
                existingLength = tempFile.length();
                conn.setRequestProperty("Range", "bytes=" + existingLength + "-");
            }

            // An error status surfaces as an exception from getInputStream.
            int responseCode = conn.getResponseCode();
            // 416 answers a range that starts at the file's end: the .tmp file holds it all.
            if (responseCode == 416
                    && ("bytes */" + existingLength).equals(conn.getHeaderField("Content-Range"))) {
                conn.disconnect();
                tempFile.renameTo(outputFile);
                postSuccess(callback, outputFile);
                return;
            }
            // A server that ignores Range answers 200 with the whole file, written from the start.
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) existingLength = 0;
            // For example, with 4,000 bytes already saved and a 206 answer of 6,000 bytes,
            // totalLength is 10,000 and writing resumes at offset 4,000.
            long totalLength = conn.getContentLength() + existingLength;

            try (InputStream input = conn.getInputStream();
                 RandomAccessFile output = new RandomAccessFile(tempFile, "rw")) {
                output.seek(existingLength);

                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                long downloaded = existingLength;

                while ((len = input.read(buffer)) != -1 && !isCancelled) {
                    output.write(buffer, 0, len);
                    downloaded += len;
                    if (totalLength > 0) {
                        int progress = (int) (downloaded * 100 / totalLength);
                        postProgress(callback, Math.min(progress, 99));
                    }
                }
            } finally {
                conn.disconnect();
            }

            // After a cancel the .tmp file is kept, so a later call can resume from its length.
            if (!isCancelled) {
                tempFile.renameTo(outputFile);
                postSuccess(callback, outputFile);
            }

        } catch (Exception e) {
            postError(callback, "下载失败: " + e.getMessage());
        } finally {
            // Also runs after the 416 early return, so every exit stops the pool.
            shutdown();
        }
    }

    /**
     * Stops all paths: the loops check the flag and shutdownNow interrupts running tasks.
     */
    public void cancel() {
        isCancelled = true;
        shutdown();
    }

    private void shutdown() {
        // The isShutdown check makes repeated calls from cancel and from the tasks harmless.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    private void postProgress(DownloadCallback callback, int progress) {
        // Posting to the main looper lets callers update views directly from the callback.
        mainHandler.post(() -> callback.onProgress(progress));
    }

    private void postSuccess(DownloadCallback callback, File file) {
        mainHandler.post(() -> callback.onSuccess(file));
    }

    private void postError(DownloadCallback callback, String error) {
        mainHandler.post(() -> callback.onError(error));
    }
}
