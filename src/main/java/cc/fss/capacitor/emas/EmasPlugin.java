/*
 * Exposes Emas to JavaScript as the Capacitor plugin named Emas: each plugin method reads its
 * arguments from the PluginCall, delegates to the single Emas instance created in load, and
 * resolves with a JSObject. Missing arguments are rejected, but an Emas failure is still resolved
 * with success false, so callers must check that field rather than rely on rejection.
 */
package cc.fss.capacitor.emas;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

/**
 * 阿里云移动监控 Capacitor 插件
 * 
 * 提供阿里云移动监控 SDK 的 Capacitor 桥接功能
 */
@CapacitorPlugin(name = "Emas")
public class EmasPlugin extends Plugin {
    
    private Emas implementation;
    
    @Override
    public void load() {
        super.load();
        // Every plugin method dereferences implementation, so load must run before any of them.
        implementation = new Emas(getContext());
    }
    
    /**
     * 初始化阿里云移动监控 SDK
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        String appKey = call.getString("appKey");
        String appSecret = call.getString("appSecret");
        String appRsaSecret = call.getString("appRsaSecret");
        
        // getString yields null when a key is absent, so all three keys are required; an empty
        // string still passes this check.
        if (appKey == null || appSecret == null || appRsaSecret == null) {
            call.reject("缺少必需参数: appKey, appSecret, appRsaSecret");
            return;
        }
        
        boolean success = implementation.initialize(appKey, appSecret, appRsaSecret);
        JSObject result = new JSObject();
        result.put("success", success);
        
        if (success) {
            result.put("message", "SDK 初始化成功");
        } else {
            result.put("message", "SDK 初始化失败");
        }
        
        // Resolved in both outcomes; for example a failed initialize gives {success:false,
        // message:SDK 初始化失败} rather than a rejected call.
        call.resolve(result);
    }
    
    /**
     * 设置自定义维度
     */
    @PluginMethod
    public void setCustomKey(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        
        if (key == null || value == null) {
            call.reject("缺少必需参数: key, value");
            return;
        }
        
        boolean success = implementation.setCustomKey(key, value);
        JSObject result = new JSObject();
        result.put("success", success);
        
        // Unlike initialize, the result carries only success, with no message.
        call.resolve(result);
    }
    
    /**
     * 获取 SDK 状态
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            String status = implementation.getStatus();
            // The JSObject(String) constructor parses the text and throws JSONException on
            // malformed JSON, which is the only path to rejection here.
            call.resolve(new JSObject(status));
        } catch (JSONException e) {
            call.reject("获取状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 触发内存分析
     */
    @PluginMethod
    public void triggerMemoryAnalysis(PluginCall call) {
        boolean success = implementation.triggerMemoryAnalysis();
        JSObject result = new JSObject();
        result.put("success", success);
        
        if (success) {
            result.put("message", "内存分析已触发");
        } else {
            result.put("message", "内存分析触发失败");
        }
        
        call.resolve(result);
    }
}
