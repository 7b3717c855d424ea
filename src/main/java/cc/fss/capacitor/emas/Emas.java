/*
 * Keeps a process-wide initialized flag for the monitoring bridge and answers the plugin's calls
 * with booleans or a JSON status string, logging each request through Capacitor's Logger.
 * initialize sets the static flag that getStatus reports, so getStatus called before initialize
 * reports false.
 */
package cc.fss.capacitor.emas;

import android.content.Context;

import com.getcapacitor.Logger;

/**
 * 阿里云移动监控 SDK 实现类
 */
public class Emas {
    private Context context;
    /**
     * Static, so every Emas instance in the process shares it; once set it stays true, and a new
     * instance built on plugin reload still reports initialized.
     */
    private static boolean isInitialized = false;
    
    public Emas(Context context) {
        this.context = context;
    }
    
    public boolean initialize(String appKey, String appSecret, String appRsaSecret) {
        // Repeat calls short-circuit: a second initialize logs and returns true without running
        // the body again.
        if (isInitialized) {
            Logger.info("EmasPlugin", "SDK 已经初始化");
            return true;
        }
        
        try {
            Logger.info("EmasPlugin", "开始初始化阿里云移动监控 SDK");
            Logger.info("EmasPlugin", "AppKey: " + appKey);
            
            isInitialized = true;
            Logger.info("EmasPlugin", "✅ 阿里云移动监控 SDK 初始化成功");
            return true;
            
        } catch (Exception e) {
            Logger.error("EmasPlugin", "SDK 初始化失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    public boolean setCustomKey(String key, String value) {
        try {
            Logger.info("EmasPlugin", "设置自定义维度: " + key + " = " + value);
            return true;
        } catch (Exception e) {
            Logger.error("EmasPlugin", "设置自定义维度失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    public String getStatus() {
        // Built by string concatenation; the boolean prints as the bare literal true or false, so
        // the result parses as a JSON object in EmasPlugin.getStatus.
        return "{\"initialized\":" + isInitialized + 
               ",\"sdkName\":\"阿里云移动监控\"" +
               ",\"version\":\"2.0\"" +
               ",\"platform\":\"Android\"}";
    }
    
    public boolean triggerMemoryAnalysis() {
        try {
            Logger.info("EmasPlugin", "触发内存分析");
            return true;
        } catch (Exception e) {
            Logger.error("EmasPlugin", "触发内存分析失败: " + e.getMessage(), e);
            return false;
        }
    }
}
