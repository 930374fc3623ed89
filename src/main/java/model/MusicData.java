/*
 * Immutable entry for the disc: cover and background resource ids plus a name and singer, set once
 * by the constructor; DiscView reads the cover id through getCoverRes.
 */
package model;

// 唱片上显示的一项：封面图、背景图、名称与作者
public class MusicData {

    private final int coverRes;
    private final int backgroundRes;
    private final String name;
    private final String singer;

    public MusicData(int coverRes, int backgroundRes, String name, String singer) {
        this.coverRes = coverRes;
        this.backgroundRes = backgroundRes;
        this.name = name;
        this.singer = singer;
    }

    public int getCoverRes() {
        return coverRes;
    }
}
