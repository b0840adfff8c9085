/*
 * Loads a plugin APK bundled in the host's assets into a private directory and starts it. doLoad
 * runs fixed steps in order. A subclass supplies the PluginMeta and the asset is checked.
 * Per-plugin directories are created and the APK is copied out, with a same-named file in the host
 * files directory taking precedence. Native libraries for the host or device ABI and the APK's
 * assets are optionally extracted, then a dex class loader and wrapped context are built. All
 * paths, loaders and contexts collect in one LoadMeta, handed finally to findAndCallEntry, and
 * each step returns false rather than throwing, so doLoad stops at the first failure.
 */
package eagle.simple.sdks.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dalvik.system.BaseDexClassLoader;

import eagle.simple.sdks.common.ContextWrapperImpl;
import eagle.simple.sdks.common.DirUtil;
import eagle.simple.sdks.common.EabiType;
import eagle.simple.sdks.common.EabiUtil;
import eagle.simple.sdks.common.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class IPlugin {

    /**
     * Shared state filled in step by step by doLoad and passed to findAndCallEntry; later steps
     * read fields set by earlier ones.
     */
    private final LoadMeta loadMeta = new LoadMeta();
    /**
     * Null until doLoad asks the subclass for it; every private step assumes it is non-null.
     */
    private PluginMeta pluginMeta = null;

    /**
     * Only stores host objects; nothing touches the disk until doLoad runs.
     */
    public IPlugin(Application hostApplication, Context hostBaseContext, Activity hostActivity) {
        loadMeta.hostApplication = hostApplication;
        loadMeta.hostBaseContext = hostBaseContext;
        loadMeta.hostActivity = hostActivity;
    }

    /**
     * Steps must keep this order: directories exist before the APK is copied, the copied APK
     * exists before libraries and assets are read from it, and the class loader needs the APK,
     * odex and lib paths.
     */
    public boolean doLoad() {

        pluginMeta = getPluginMeta();

        if (pluginMeta == null) {
            System.out.println("获得插件元数据: 失败");
            return false;
        }

        // A missing asset counts as success with nothing loaded, even if a test APK sits in the
        // files directory.
        if (!hasPlugin()) {
            System.out.println("插件不存在, 不需要加载");
            return true;
        }

        if (!initLoadMeta()) {
            System.out.println("初始化插件加载元数据: 失败");
            return false;
        }

        if (!releasePluginApk()) {
            System.out.println("释放插件应用文件: 失败");
            return false;
        }

        if (!releaseLibrary()) {
            System.out.println("释放共享库: 失败");
            return false;
        }

        if (!releaseAssets()) {
            System.out.println("释放资产目录: 失败");
            return false;
        }

        if (!createClassLoader()) {
            System.out.println("创建类加载器: 失败");
            return false;
        }

        if (!findAndCallEntry(loadMeta)) {
            System.out.println("查找调用插件入口: 失败");
            return false;
        }

        System.out.printf("插件: %s 加载成功%n", pluginMeta.packageName);

        return true;
    }

    private boolean hasPlugin() {
        try {
            // Opening and closing the asset is only an existence probe; any exception, not just a
            // missing file, means no plugin.
            loadMeta.hostBaseContext.getAssets().open(pluginMeta.assetsPath).close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean initLoadMeta() {
        try {
            // Everything lives under the base directory in a folder named after the package, with
            // odex, lib and assets subfolders.
            loadMeta.dirBaseDir = loadMeta.hostBaseContext.getDir(loadMeta.dirBaseName, Context.MODE_PRIVATE);

            loadMeta.dirModule = new File(loadMeta.dirBaseDir, pluginMeta.packageName);
            DirUtil.makeDirs(loadMeta.dirModule);

            loadMeta.dirOdex = new File(loadMeta.dirModule, "odex");
            DirUtil.makeDirs(loadMeta.dirOdex);

            loadMeta.dirLib = new File(loadMeta.dirModule, "lib");
            DirUtil.makeDirs(loadMeta.dirLib);

            loadMeta.dirAssets = new File(loadMeta.dirModule, "assets");
            DirUtil.makeDirs(loadMeta.dirAssets);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean releasePluginApk() {
        try {
            InputStream pis = null;

            String apkName = pluginMeta.packageName + ".apk";
            File filesDir = loadMeta.hostBaseContext.getFilesDir();
            File apkFile = new File(filesDir, apkName);

            // A readable packageName.apk in the host files directory overrides the bundled asset;
            // if opening it throws, pis stays null and the asset is used instead.
            if (apkFile.exists()) {
                try {
                    pis = new FileInputStream(apkFile);
                    System.out.printf("测试插件存在: 使用测试插件: %s%n", apkFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The copy always lands in the module directory whatever its source, so later steps
            // read one fixed path.
            loadMeta.filePluginApk = new File(loadMeta.dirModule, apkName);
            if (pis == null) {
                System.out.printf("测试插件不存在: 使用正式插件: %s%n", pluginMeta.assetsPath);
                pis = loadMeta.hostBaseContext.getAssets().open(pluginMeta.assetsPath);
            }

            return IOUtil.copyPluginFile(pis, loadMeta.filePluginApk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean releaseLibrary() {
        try {

            if (!isReleaseLibrary()) {
                System.out.println("不需要释放");
                return true;
            }

            EabiUtil util = new EabiUtil(loadMeta.hostApplication);

            // The host's ABI is tried first and the device ABI only when that is UNKNOWN; with
            // both unknown no libraries can be chosen and loading fails.
            EabiType eabi = util.getHostEabi();
            if (eabi == EabiType.UNKNOWN) {
                System.out.println("getHostEabi: 获取当前架构失败");
            } else {
                System.out.println("getHostEabi: " + eabi.getDirLibName());
            }

            if (eabi == EabiType.UNKNOWN) {
                eabi = util.getDeviceEabi();
            }

            if (eabi == EabiType.UNKNOWN) {
                System.out.println("getDeviceEabi: 获取当前架构失败");
                return false;
            }

            System.out.println("getDeviceEabi: " + eabi.getDirLibName());

            try (ZipFile zipFile = new ZipFile(loadMeta.filePluginApk)) {
                File file;
                ZipEntry zipEntry;

                String name;
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    zipEntry = enumeration.nextElement();
                    name = zipEntry.getName();
                    // The second test alone decides the match: only entries under lib, the
                    // separator, the ABI directory and a slash pass. For example, with directory
                    // name arm64-v8a, lib/arm64-v8a/libfoo.so passes and is written flat as
                    // libfoo.so in dirLib.
                    if ((name.startsWith("lib/") || name.endsWith(".so")) && name.startsWith("lib" + File.separator + eabi.getDirLibName() + "/")) {
                        name = name.substring(name.lastIndexOf('/') + 1);
                        file = new File(loadMeta.dirLib, name);
                        IOUtil.copyFile(zipFile.getInputStream(zipEntry), file, false);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean releaseAssets() {
        try {
            if (!isReleaseAssets()) {
                return true;
            }

            try (ZipFile zipFile = new ZipFile(loadMeta.filePluginApk)) {
                File file;
                ZipEntry zipEntry;

                String name;
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    zipEntry = enumeration.nextElement();
                    name = zipEntry.getName();
                    if (name.startsWith("assets/")) {
                        // Only the leading assets/ is stripped, so assets/fonts/a.ttf becomes
                        // fonts/a.ttf under dirAssets, keeping subfolders.
                        name = name.substring(name.indexOf('/') + 1);
                        file = new File(loadMeta.dirAssets, name);
                        // skip entries that would end up outside the assets directory
                        if (file.getCanonicalPath().startsWith(loadMeta.dirAssets.getCanonicalPath() + File.separator)) {
                            IOUtil.copyFile(zipFile.getInputStream(zipEntry), file, false);
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean createClassLoader() {
        try {

            // 初始化 当前宿主 类加载器
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            // The host application is fetched through ActivityThread by reflection; any failure
            // here aborts class loader creation.
            Object activityThread = clazz.getMethod("currentActivityThread").invoke(null);
            Object application = clazz.getMethod("getApplication").invoke(activityThread);

            // The parent is the loader of the framework Activity class, not the host app's loader,
            // so plugin classes do not reach host classes through delegation; the host loader is
            // kept separately in hostClassLoader.
            loadMeta.pluginClassLoader = new BaseDexClassLoader(
                    loadMeta.filePluginApk.getAbsolutePath(),
                    loadMeta.dirOdex.getAbsoluteFile(),
                    loadMeta.dirLib.getAbsolutePath(),
                    Activity.class.getClassLoader());

            loadMeta.hostClassLoader = ((Application) application).getClassLoader();

            // The plugin context wraps the host activity with the plugin APK and loader, so the
            // entry can reach the plugin's own code and resources.
            loadMeta.pluginContext = new ContextWrapperImpl(
                    loadMeta.hostActivity,
                    loadMeta.filePluginApk,
                    loadMeta.pluginClassLoader);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 强制子类实现以下方法
     * -- 插件元数据 {@link PluginMeta} 必须实现
     * -- 在调用插件入口方法之前, 是否需要释放插件内共享库文件
     * -- 在调用插件入口方法之前, 是否需要释放插件内 assets 目录
     */
    protected abstract PluginMeta getPluginMeta();

    /**
     * When false, releaseLibrary returns true without opening the APK, leaving dirLib empty though
     * it is still given as the native search path.
     */
    protected abstract boolean isReleaseLibrary();

    /**
     * When false, nothing is extracted and dirAssets remains an empty directory.
     */
    protected abstract boolean isReleaseAssets();

    /**
     * @param loadMeta 已经初始化的 {@link LoadMeta}, 与插件通信时使用
     * @return 返回 true, 代表插件调用成功
     */
    protected abstract boolean findAndCallEntry(LoadMeta loadMeta);
}
