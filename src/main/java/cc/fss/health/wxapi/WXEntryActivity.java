package cc.fss.health.wxapi;

/**
 * All behaviour is inherited from EntryActivity; this subclass only supplies the class name.
 */
public class WXEntryActivity extends EntryActivity {
    // 继承自 EntryActivity
}
