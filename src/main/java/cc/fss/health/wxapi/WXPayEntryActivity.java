/*
 * Declares an entry activity that adds nothing of its own to EntryActivity and inherits all its
 * behaviour.
 */
package cc.fss.health.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
