/*
 * Sizes and places SWT widgets relative to the screen and adds in-place text editing to table
 * cells. Screen size and DPI scale are read once at class load from the AWT toolkit and the
 * default Display, and zoom combines the two. getDeviceZoom calls a non-public Display method
 * through reflection. editorTableCell installs a double-click listener that lays a Text over the
 * clicked cell and writes its content back when focus is lost or Enter is pressed.
 */
package dravedor.gdt.util;

import java.awt.Toolkit;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.springframework.util.ReflectionUtils;

/**
 * SWT工具类
 */
public abstract class SWTUtils {

    /**
     * Reference width in pixels that zoom compares the real screen width against.
     */
    private static float STANDARD_SCREEN_WIDTH = 1920F;

    public static final float SCREEN_WIDTH = (float) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    public static final float SCREEN_HEIGHT = (float) Toolkit.getDefaultToolkit().getScreenSize().getHeight();
    public static final float DPI_SCALE;

    static {
        Point dpi = Display.getDefault().getDPI();
        // Horizontal DPI divided by 96, e.g. 144 DPI gives 1.5.
        DPI_SCALE = dpi.x / 96F;
    }

    /**
     * 获取screen-device-zoom
     */
    public static int getDeviceZoom() {
        // Looked up by name and forced accessible; if Display has no such method, findMethod
        // yields null and the next line throws.
        Method getDeviceZoomMethod = ReflectionUtils.findMethod(Display.class, "getDeviceZoom");
        getDeviceZoomMethod.setAccessible(true);
        int nativeDeviceZoom = (Integer) ReflectionUtils.invokeMethod(getDeviceZoomMethod, Display.getDefault());
        return nativeDeviceZoom;
    }

    /**
     * 根据分辨率缩放
     */
    public static int zoom(int source) {
        // Below 1920 pixels wide only the DPI factor applies; at or above, the width ratio is
        // applied as well, e.g. 3840 wide at 96 DPI turns 100 into 200.
        if (SCREEN_WIDTH < STANDARD_SCREEN_WIDTH) {
            return (int) (source * DPI_SCALE);
        } else {
            return (int) (SCREEN_WIDTH / STANDARD_SCREEN_WIDTH * source * DPI_SCALE);
        }

    }

    /**
     * 把窗口移到主显示器的中央并打开（不运行事件循环）
     */
    public static void showInScreenCenter(Shell shell) {
        Rectangle screen = shell.getDisplay().getPrimaryMonitor().getBounds();
        Rectangle bounds = shell.getBounds();
        // Integer division centres the shell on the primary monitor; a shell larger than the
        // monitor gets a position left of or above its origin.
        shell.setLocation(screen.x + (screen.width - bounds.width) / 2, screen.y + (screen.height - bounds.height) / 2);
        shell.open();
    }

    /**
     * 表格中的文本编辑
     */
    public static void editorTableCell(final Table table, final int columnIndex) {

        table.addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> {
            //获取当前选中行
            TableItem[] selectionItems = table.getSelection();
            // Editing starts only when exactly one row is selected.
            if ((selectionItems == null) || (selectionItems.length != 1)) {
                return;
            }
            final TableItem tableItem = selectionItems[0];
            Rectangle bounds = tableItem.getBounds(columnIndex);
            TableColumn tableColumn = table.getColumn(columnIndex);
            // Ignores clicks outside the cell, with the column width and the item height used as
            // the cell's extent.
            if ((e.x < bounds.x) || (e.x > (bounds.x + tableColumn.getWidth())) || (e.y < bounds.y)
                    || (e.y > (bounds.y + table.getItemHeight()))) {
                return;
            }
            //在当前行上建立TableEditor对象，该对象放置了一个可以编辑的text文本框
            TableEditor tableEditor = new TableEditor(table);
            if (tableEditor.getEditor() != null) {
                tableEditor.getEditor().dispose();
            }
            final Text itemText = new Text(table, SWT.NONE);

            itemText.computeSize(SWT.DEFAULT, table.getItemHeight());
            String value = tableItem.getText(columnIndex);
            itemText.setText(value);
            itemText.forceFocus();
            itemText.selectAll();

            // grabHorizontal makes the Text fill the cell width, and the minimum size keeps it at
            // least as large as the Text.
            tableEditor.grabHorizontal = true;
            tableEditor.minimumHeight = itemText.getSize().y;
            tableEditor.minimumWidth = itemText.getSize().x;
            //将editor与该item的指定列放在一起
            tableEditor.setEditor(itemText, tableItem, columnIndex);
            // Losing focus commits the typed text to the cell and disposes the Text, ending the
            // edit.
            itemText.addFocusListener(FocusListener.focusLostAdapter(event -> {
                Control editor = tableEditor.getEditor();
                // 将修改后的数据设置到表格中
                tableEditor.setEditor(editor, tableItem, columnIndex);
                String newValue = itemText.getText();
                tableItem.setText(columnIndex, newValue);
                if (!itemText.isDisposed()) {
                    itemText.dispose();
                }
            }));
            itemText.addKeyListener(KeyListener.keyPressedAdapter(event -> {
                int keyCode = event.keyCode;
                // 回车
                if (keyCode == 13) {
                    Control editor = tableEditor.getEditor();
                    // 将修改后的数据设置到表格中
                    tableEditor.setEditor(editor, tableItem, columnIndex);
                    String newValue = itemText.getText();
                    tableItem.setText(columnIndex, newValue);
                    if (!itemText.isDisposed()) {
                        itemText.dispose();
                    }
                }
            }));
        }));

    }

}
