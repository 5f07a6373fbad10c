/*
 * Builds three archives for the current layer under `BakProject` in the Dravedor directory:
 * compiled classes, sources, and generated javadoc. Each method resolves the current layer and
 * directories through `ObjectContainer`. It lists every file under
 * `dravedor/erp/layers/<layerName>` of its root and writes each as a deflated jar entry whose name
 * is the path relative to that root. `packDoc` first runs the bundled `javadoc.exe` with an
 * argument file, then jars its output the same way. The methods share no state and can be called
 * in any order.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class JarUtil {

    /**
     * Writes `BakProject/layer-<name>.jar` from `<baseDir>/classes`; e.g.
     * `<classes>/dravedor/erp/layers/X/A.class` becomes entry `dravedor/erp/layers/X/A.class`,
     * keeping the package path intact.
     */
    public static void packClass() throws IOException {
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();
        File jarFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir()
                , "BakProject/layer-" + currentLayer.getLayerName() + ".jar");
        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // `Sealed: true` declares every package in the jar sealed, so those packages must all come
        // from this one jar at runtime.
        mainAttributes.put(Attributes.Name.SEALED, "true");

        // `FileOutputStream` replaces any earlier archive of the same name, and the manifest is
        // written as the first entry.
        JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(jarFile), manifest);
        File classes = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "classes");
        // Null extensions with recursive true selects every file in the layer subtree, whatever
        // its type.
        Collection<File> files = FileUtils.listFiles(new File(classes, "dravedor/erp/layers/" + currentLayer.getLayerName()), null, true);
        for (File file : files) {
            // 转换成JarEntry
            JarEntry jarEntry = new JarEntry(file.getAbsolutePath().substring(classes.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
            // DEFLATED lets the stream compute size and CRC itself; STORED entries would need them
            // set before `putNextEntry`.
            jarEntry.setMethod(ZipOutputStream.DEFLATED);
            // Keeps the file's modification time as the entry time.
            jarEntry.setTime(file.lastModified());
            // 新建一个JarEntry
            jarOutputStream.putNextEntry(jarEntry);
            // 缓冲区
            byte[] readBuffer = new byte[4096];
            int amountRead;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // 写入到Entry
                while ((amountRead = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                    jarOutputStream.write(readBuffer, 0, amountRead);
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        // Closing finishes the last entry and writes the zip central directory; without it the jar
        // cannot be opened.
        jarOutputStream.close();
    }

    /**
     * Same procedure as `packClass`, but reads `Project/Server/LayerProject/src` and writes
     * `layer-<name>-source.jar`.
     */
    public static void packSource() throws IOException {
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();
        File jarFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir()
                , "BakProject/layer-" + currentLayer.getLayerName() + "-source.jar");
        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mainAttributes.put(Attributes.Name.SEALED, "true");

        JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(jarFile), manifest);
        File source = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project/Server/LayerProject/src");
        Collection<File> files = FileUtils.listFiles(new File(source, "dravedor/erp/layers/" + currentLayer.getLayerName()), null, true);
        for (File file : files) {
            // 转换成JarEntry
            JarEntry jarEntry = new JarEntry(file.getAbsolutePath().substring(source.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
            jarEntry.setMethod(ZipOutputStream.DEFLATED);
            jarEntry.setTime(file.lastModified());
            // 新建一个JarEntry
            jarOutputStream.putNextEntry(jarEntry);
            // 缓冲区
            byte[] readBuffer = new byte[4096];
            int amountRead;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // 写入到Entry
                while ((amountRead = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                    jarOutputStream.write(readBuffer, 0, amountRead);
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        jarOutputStream.close();
    }

    /**
     * Generates HTML docs into a temporary folder by running javadoc on every package of the layer
     * that directly holds .java files, then packs the result as `layer-<name>-javadoc.jar`. An
     * Exception is thrown if javadoc exits non-zero or prints anything to stderr.
     */
    public static void packDoc() throws Exception {
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();
        File jarFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir()
                , "BakProject/layer-" + currentLayer.getLayerName() + "-javadoc.jar");
        // A random UUID folder keeps separate runs from writing into the same output directory.
        File docs = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
        // javadoc reads options from a file named after '@', so the command stays two elements
        // however long the classpath grows.
        File argFile = File.createTempFile("javadoc-arguments", ".tmp");

        // javadoc参数
        ArrayList<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(quote(docs.getAbsolutePath()));
        args.add("-sourcepath");
        args.add(quote(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project/Server/LayerProject/src").getAbsolutePath()));

        args.add("-classpath");
        // Classpath order: jars anywhere under `<baseDir>/lib`, then `<baseDir>/classes`, then
        // top-level jars of the `framework` and `tomcat` lib folders, then each layer's jars.
        Collection<File> classpaths = FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"), new String[] { "jar" }, true);
        classpaths.add(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "classes"));
        classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "framework"), new String[] { "jar" }, false));
        classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "tomcat"), new String[] { "jar" }, false));
        LayerDefination layer = currentLayer;
        // Walks from the current layer down through `getLowerLayer`, adding `lib/erp/layer_<name>`
        // jars for each. It stops at the marker name or a null layer; e.g. layer A with lower B,
        // and B with the marker, adds `layer_A` then `layer_B`.
        while (true) {
            if (layer == null) break;
            classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "erp/layer_" + layer.getLayerName()), new String[] { "jar" }, true));
            String lowerLayer = layer.getLowerLayer();
            if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
                break;
            }
            layer = layerDefinationManager.getLayer(lowerLayer);
        }
        StringBuffer buf_classpath = new StringBuffer();
        for (File classpath : classpaths) {
            // Each path is prefixed with the separator and the first one is cut below, e.g.
            // ";x.jar;y" becomes "x.jar;y" on Windows; with no entries it stays "".
            buf_classpath.append(File.pathSeparatorChar).append(classpath.getAbsolutePath());
        }
        args.add(quote(buf_classpath.length() > 0 ? buf_classpath.substring(1) : ""));

        args.add("-protected");
        // Option and value share one element because every element is written to the argument file
        // followed by a space, and javadoc splits them there.
        args.add("-source 1.7");
        args.add("-encoding UTF-8");
        args.add("-docencoding UTF-8");
        args.add("-doctitle '" + currentLayer.getLayerName() + " API'");
        args.add("-windowtitle '" + currentLayer.getLayerName() + " API'");
        args.add("-use");
        args.add("-version");
        args.add("-author");
        args.add("-splitindex");

        File source = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project/Server/LayerProject/src");
        File layerPackage = new File(source, "dravedor/erp/layers/" + currentLayer.getLayerName());
        // The file filter rejects every file and the directory filter accepts every directory, so
        // this yields only directories, including `layerPackage` itself.
        Collection<File> listFiles = FileUtils.listFilesAndDirs(layerPackage, new IOFileFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return false;
            }

            @Override
            public boolean accept(File file) {
                return false;
            }
        }, new IOFileFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return false;
            }

            @Override
            public boolean accept(File file) {
                // 没有java文件的包下还可能有子包，都要查找
                return true;
            }
        });

        for (File file : listFiles) {
            // e.g. `src/dravedor/erp/layers/X/ui` holding a .java file becomes package argument
            // `dravedor.erp.layers.X.ui`; directories with only subfolders are skipped.
            if (FileUtils.listFiles(file, new String[] { "java" }, false).size() > 0) {
                String _package = file.getAbsolutePath().substring(source.getAbsolutePath().length() + 1).replace(File.separatorChar, '.');
                args.add(_package);
            }
        }

        // The argument file is written as UTF-8 with a space after every element.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8"));
        try {
            for (int i = 0; i < args.size(); i++) {
                String curr = args.get(i);
                writer.write(curr);
                writer.write(' ');
            }
        } finally {
            writer.close();
        }
        Process process = Runtime.getRuntime().exec(new String[] {
                new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe").getAbsolutePath(),
                "@" + argFile.getAbsolutePath() });
        // 同时读取错误输出，以免其管道写满使javadoc阻塞
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread errorReader = new Thread(() -> {
            try {
                IOUtils.copy(process.getErrorStream(), errors);
            } catch (IOException e) {
            }
        });
        errorReader.start();
        // Standard output is read and discarded only so that its pipe keeps draining until javadoc
        // exits.
        InputStream is = process.getInputStream();
        byte[] bytes = new byte[2048];
        while (is.read(bytes) != -1)
            ;
        is.close();
        // Success needs exit code 0 and a completely empty stderr; joining the reader after exit
        // ensures all error output has been collected before its size is checked.
        if (process.waitFor() == 0) {
            errorReader.join();
            if (errors.size() == 0) {
                // 生成jar包
                Manifest manifest = new Manifest();
                Attributes mainAttributes = manifest.getMainAttributes();
                mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                // Unlike the class and source jars, this manifest has no `Sealed` attribute.
                JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(jarFile), manifest);
                Collection<File> files = FileUtils.listFiles(docs, null, true);
                for (File file : files) {
                    // 转换成JarEntry
                    JarEntry jarEntry = new JarEntry(file.getAbsolutePath().substring(docs.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
                    jarEntry.setMethod(ZipOutputStream.DEFLATED);
                    jarEntry.setTime(file.lastModified());
                    // 新建一个JarEntry
                    jarOutputStream.putNextEntry(jarEntry);
                    // 缓冲区
                    byte[] readBuffer = new byte[4096];
                    int amountRead;
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                        // 写入到Entry
                        while ((amountRead = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                            jarOutputStream.write(readBuffer, 0, amountRead);
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
                jarOutputStream.close();
                // Once archived, the generated HTML and the argument file are removed.
                FileUtils.deleteDirectory(docs);
                argFile.delete();
                return;
            }
        }
        // Reached on a non-zero exit or on any stderr output, warnings included.
        throw new Exception("导出javadoc失败");
    }

    /**
     * 参数文件中的路径加引号，路径中可有空格；引号内的反斜杠须写作两个
     */
    private static String quote(String path) {
        // e.g. `C:\a b` becomes `"C:\\a b"`.
        return "\"" + path.replace("\\", "\\\\") + "\"";
    }

}
