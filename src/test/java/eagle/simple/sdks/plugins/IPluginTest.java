/*
 * Robolectric tests for IPlugin.doLoad, using a small subclass that serves a configurable
 * PluginMeta, enables library and asset release, and records the LoadMeta that reaches the entry.
 * Plugin apks are built in memory as zips holding native libraries for three ABIs and two asset
 * files, so each test can check what was extracted into the private plugins directory. setUp wraps
 * the host context so its assets come from a zip that bundles one plugin apk. Tests then change
 * fields such as meta or entryResult before calling doLoad again.
 */
package eagle.simple.sdks.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import eagle.simple.sdks.common.ContextWrapperImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IPluginTest {

    private static final String PKG = "demo.plugin";

    private Activity activity;
    private Context host;
    /**
     * Not final, so tests can swap it or set it to null; DemoPlugin reads this field each time the
     * loader asks for it.
     */
    private PluginMeta meta = new PluginMeta();
    /**
     * The value the fake entry returns; it stays true unless a test changes it.
     */
    private boolean entryResult = true;
    /**
     * Stays null until the entry runs, which lets tests tell a skipped load from a failed one.
     */
    private LoadMeta called;

    // 宿主写的子类: 入口记录收到的 LoadMeta
    private class DemoPlugin extends IPlugin {

        DemoPlugin() {
            super(activity.getApplication(), host, activity);
        }

        @Override
        protected PluginMeta getPluginMeta() {
            return meta;
        }

        @Override
        protected boolean isReleaseLibrary() {
            return true;
        }

        @Override
        protected boolean isReleaseAssets() {
            return true;
        }

        @Override
        protected boolean findAndCallEntry(LoadMeta loadMeta) {
            called = loadMeta;
            return entryResult;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        meta.packageName = PKG;
        meta.assetsPath = PKG + ".apk";
        // 测试应用没有 assets: 宿主上下文的 assets 来自一个含 assets/demo.plugin.apk 的 zip
        File hostZip = write(new File(activity.getCacheDir(), "host.zip"), zip("assets/" + PKG + ".apk", pluginApk("bundled")));
        // ContextWrapperImpl adds hostZip as an asset path, so files under its assets/ folder are
        // visible through host.getAssets() without that prefix.
        host = new ContextWrapperImpl(activity.getBaseContext(), hostZip, getClass().getClassLoader());
    }

    @Test
    public void bundledPluginLoads() throws Exception {
        assertTrue(new DemoPlugin().doLoad());

        // The expected layout is the plugins directory, then a module folder named after the
        // package, holding the apk, lib and assets.
        File module = new File(activity.getDir("plugins", Context.MODE_PRIVATE), PKG);
        // 插件文件只读: Android 14 拒绝加载可写的 apk
        assertFalse(Files.getPosixFilePermissions(new File(module, PKG + ".apk").toPath()).contains(OWNER_WRITE));
        // Only the armeabi-v7a library lands in lib, placed directly there without its ABI
        // subfolder.
        assertArrayEquals(new String[]{"liba.so"}, new File(module, "lib").list());
        assertEquals("bundled", read(new FileInputStream(new File(module, "assets/a.txt"))));
        // Nested asset paths keep their subfolders when extracted.
        assertEquals("b", read(new FileInputStream(new File(module, "assets/sub/b.txt"))));
        // JVM 不能运行 dex: 插件类加载器委托父加载器加载
        assertSame(IPlugin.class, called.pluginClassLoader.loadClass(IPlugin.class.getName()));
        assertEquals("bundled", read(called.pluginContext.getAssets().open("a.txt")));

        // 再次加载替换只读的旧插件文件, 到达入口; 入口返回 false 时加载失败
        called = null;
        entryResult = false;
        assertFalse(new DemoPlugin().doLoad());
        assertNotNull(called);
    }

    @Test
    public void privateTestApkReplacesBundled() throws Exception {
        // 外部目录不私有: 其中的插件不被加载
        write(new File(activity.getExternalFilesDir(""), PKG + ".apk"), pluginApk("external"));
        assertTrue(new DemoPlugin().doLoad());
        // The content is still the bundled copy, because an apk in external storage is ignored.
        assertEquals("bundled", read(new FileInputStream(new File(called.dirAssets, "a.txt"))));

        // A copy placed in the private files directory takes precedence, which the next read of
        // a.txt confirms.
        write(new File(activity.getFilesDir(), PKG + ".apk"), pluginApk("test"));
        assertTrue(new DemoPlugin().doLoad());
        assertEquals("test", read(new FileInputStream(new File(called.dirAssets, "a.txt"))));
    }

    @Test
    public void missingPluginOrMeta() {
        // A path that is not in the host's assets still returns true, but the load never reaches
        // the entry.
        meta.assetsPath = "none.apk";
        assertTrue(new DemoPlugin().doLoad());
        assertNull(called);

        // Null metadata is a failure, unlike a missing apk.
        meta = null;
        assertFalse(new DemoPlugin().doLoad());
    }

    @Test
    public void abiChoice() {
        // 已设置的 primaryCpuAbi 优先; x86 不取 x86_64 的库
        ReflectionHelpers.setField(activity.getApplication().getApplicationInfo(), "primaryCpuAbi", "x86");
        assertTrue(new DemoPlugin().doLoad());
        // An exact match on x86 yields libx.so only, not libx64.so from x86_64.
        assertArrayEquals(new String[]{"libx.so"}, called.dirLib.list());

        ReflectionHelpers.setField(activity.getApplication().getApplicationInfo(), "primaryCpuAbi", null);
        // With no host ABI and only an unknown device ABI, both lookups give UNKNOWN and loading
        // fails.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"mips"});
        assertFalse(new DemoPlugin().doLoad());
    }

    /**
     * Each apk carries one library per ABI plus a marker text in a.txt, so tests can tell which
     * copy was extracted.
     */
    private static String pluginApk(String text) throws Exception {
        return zip("lib/armeabi-v7a/liba.so", "a", "lib/x86/libx.so", "x", "lib/x86_64/libx64.so", "y",
                "assets/a.txt", text, "assets/sub/b.txt", "b");
    }

    // 条目名与内容成对给出, 不含目录条目; 字节以 ISO_8859_1 字符串表示
    private static String zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(ISO_8859_1));
            }
        }
        // ISO_8859_1 maps each byte to one char and back, so the zip bytes survive the round trip
        // through a String.
        return new String(bytes.toByteArray(), ISO_8859_1);
    }

    private static File write(File file, String data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.getBytes(ISO_8859_1));
        return file;
    }

    private static String read(InputStream in) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            // Only the first line is returned, which is enough for the one-line test files.
            return reader.readLine();
        }
    }
}
