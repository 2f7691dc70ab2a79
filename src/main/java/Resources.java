import javax.microedition.lcdui.Font;

public final class Resources {
    public static final Font textFont = Fonts.defaultFont;
    /** [0] the confirm label (right soft key), [1] the back label (left soft key). */
    public static final String[] softKeys = { "确定", "返回" };
    /** Caption texts for popups and scene subtitles, by index. */
    public static final String[] captions = { "小心前方的敌人！", "按5键继续", "前面就是出口", "下雨了……", "下雪了……", "瞄准！", "我们走吧！" };
}
