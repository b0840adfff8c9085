/*
 * Wraps a host context so that class loading, assets and resources come from a plugin apk, while
 * every other call goes to the host base context. The constructor builds a new AssetManager
 * pointed at the apk file and a Resources object over it. The Resources reuse the host's display
 * metrics and configuration, so sizes and locale match the host.
 */
package eagle.simple.sdks.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

/**
 * 插件上下文: 类加载器为插件的, 资产与资源来自插件应用文件
 */
public class ContextWrapperImpl extends ContextWrapper {

    private final ClassLoader pluginClassLoader;
    private final AssetManager assetManager;
    private final Resources resources;

    public ContextWrapperImpl(Context base, File pluginApk, ClassLoader pluginClassLoader) throws Exception {
        super(base);
        this.pluginClassLoader = pluginClassLoader;

        // AssetManager 构造方法与 addAssetPath 为隐藏接口, 通过反射调用
        assetManager = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, pluginApk.getAbsolutePath());

        Resources hostResources = base.getResources();
        resources = new Resources(assetManager, hostResources.getDisplayMetrics(), hostResources.getConfiguration());
    }

    /**
     * The three overrides return the objects fixed at construction, so any code reading through
     * this context sees the plugin's classes and files.
     */
    @Override
    public ClassLoader getClassLoader() {
        return pluginClassLoader;
    }

    @Override
    public AssetManager getAssets() {
        return assetManager;
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
