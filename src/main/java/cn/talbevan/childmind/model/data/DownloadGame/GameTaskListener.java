package cn.talbevan.childmind.model.data.DownloadGame;

/**
 * Called on the main thread while a GameTask downloads.
 */
public interface GameTaskListener {
    /**
     * @param progress percent of the task's items that are in the cache (0-100)
     */
    void onProgress(GameTask gameTask, int progress);

    /**
     * @param success true when every item is in the cache; msg is then null, otherwise it tells
     *                what failed
     */
    void onComplete(GameTask gameTask, boolean success, String msg);
}
