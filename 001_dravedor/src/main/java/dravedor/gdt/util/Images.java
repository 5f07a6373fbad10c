/*
 * Loads SWT images from the `icons/` folder on the class path for the display of the calling
 * thread. `getIcon` picks an image by the argument's kind. A method that `LayerUtil` accepts, and
 * whose package it also accepts, gets one of four gifs chosen by visibility. A String is taken as
 * a path under `icons/`, and anything else yields null. Because `Display.getCurrent()` is non-null
 * only on a UI thread, these loaders are meant to be called there.
 */
package dravedor.gdt.util;

import dravedor.gdt.code.JavaCompletionProposalHnadler;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * 图片
 */
public class Images {

    private static Logger log = Logger.getLogger(Images.class);

    /**
     * Loaded once when the class is initialised, through the String branch of `getIcon`, so it is
     * null if the resource could not be read.
     */
    public static final Image ICON_LOGO = getIcon("icon_logo.png");

    public static Image getIcon(Object obj) {
        Image icoImage = null;
        try {
            if (obj instanceof IMethod) {
                IMethod method = (IMethod) obj;
                IType type = method.getDeclaringType();
                String packageName = type.getPackageFragment().getElementName();
                // Methods outside a layer package, or not accepted as utility methods, fall
                // through and the result stays null.
                if (LayerUtil.isLayerPackage(packageName) && LayerUtil.isUtilMethod(method)) {
                    // Checked in the order public, protected, private; package-private methods are
                    // the only ones left for the default icon.
                    if (Flags.isPublic(method.getFlags())) {
                        icoImage = new Image(Display.getCurrent(),
                                JavaCompletionProposalHnadler.class.getClassLoader().getResourceAsStream("icons/layer/method_public.gif"));
                    } else if (Flags.isProtected(method.getFlags())) {
                        icoImage = new Image(Display.getCurrent(),
                                JavaCompletionProposalHnadler.class.getClassLoader().getResourceAsStream("icons/layer/method_protected.gif"));
                    } else if (Flags.isPrivate(method.getFlags())) {
                        icoImage = new Image(Display.getCurrent(),
                                JavaCompletionProposalHnadler.class.getClassLoader().getResourceAsStream("icons/layer/method_private.gif"));
                    } else {
                        icoImage = new Image(Display.getCurrent(),
                                JavaCompletionProposalHnadler.class.getClassLoader().getResourceAsStream("icons/layer/method_default.gif"));
                    }
                }

            } else if (obj instanceof String) {
                // The String is appended as is, e.g. "icon_logo.png" becomes resource
                // "icons/icon_logo.png".
                icoImage = new Image(Display.getCurrent(),
                        JavaCompletionProposalHnadler.class.getClassLoader().getResourceAsStream("icons/" + obj));
            }
        } catch (Exception e) {
            // Any failure while reading or decoding is only logged, and the caller receives null.
            log.error("获取图标失败：" + obj, e);
        }
        return icoImage;
    }

    /**
     * The caller owns the returned stream and must close it; `ClassLoader.getResourceAsStream`
     * gives null when the resource is absent.
     */
    public static InputStream getIconInputStream(String iconPath) {
        try {
            return JavaCompletionProposalHnadler.class.getClassLoader().getResourceAsStream("icons/" + iconPath);
        } catch (Exception e) {
            throw new RuntimeException(String.format("获取图标输入流异常：%s", iconPath), e);
        }
    }

    public static Image loadImage(String relativePath) {
        // Drops a single leading slash, e.g. "/layer/a.gif" becomes "layer/a.gif".
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        return new Image(Display.getCurrent(), Images.class.getClassLoader().getResourceAsStream("/icons/" + relativePath));
    }

}
