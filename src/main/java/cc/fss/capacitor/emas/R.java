package cc.fss.capacitor.emas;

/**
 * R 类
 * 
 * 用于访问 Android 资源 ID
 */
public final class R {
    private R() {
        // 防止实例化
    }
}
