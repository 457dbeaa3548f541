/*
 * Fixed description of one file a GameTask downloads. The private constructor is reached only
 * through the two factories, which set the type to TYPE_PIC or TYPE_AUDIO, and the url is what
 * GameTaskHelper fetches and caches by.
 */
package cn.talbevan.childmind.model.data.DownloadGame;

/**
 * One file of a GameTask: a picture or an audio clip, downloaded from its address.
 */
public class GameTaskItem {
    public static final int TYPE_PIC = 1;
    public static final int TYPE_AUDIO = 2;

    private final int type;
    private final String url;

    private GameTaskItem(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public static GameTaskItem CreateGamePicTask(String url) {
        return new GameTaskItem(TYPE_PIC, url);
    }

    public static GameTaskItem CreateGameAudioTask(String url) {
        return new GameTaskItem(TYPE_AUDIO, url);
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
