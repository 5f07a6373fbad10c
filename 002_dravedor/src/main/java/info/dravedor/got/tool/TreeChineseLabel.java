/*
 * Static helpers that build short display labels for tree nodes. One reads a label from a dom4j
 * element and wraps it in brackets. The other shortens a string by a weighted character width.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.utils.cache.GOTFinalValueHelper;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class TreeChineseLabel {
    public TreeChineseLabel() {
    }

    /**
     * Returns an empty string unless the element exists and has an id attribute. FormDataSource
     * and TableIndexItem get their labels from GOTHelp, Form reads the Title property and every
     * other element reads Label. An exception while reading is logged and leaves the label empty,
     * and a non-blank label is wrapped in brackets.
     */
    public static String commitProperties(Element data){
        String chineseLabel = "";
        if(data!=null && data.attribute("id")!=null){
            String elName = data.getName();
            String property = "Label";
            String flabel = "";
            if(elName.equals("FormDataSource")){
                flabel = GOTHelp.getFormDataSourceLabel(data);
            }else if(elName.equals("TableIndexItem")){
                flabel = GOTHelp.getTableIndexItemLabel(data);
            }else{
                if(elName.equals("Form")){
                    property = "Title";
                }
                try {
                    flabel = GOTFinalValueHelper.getFinalValue(data,property);
                } catch (Exception e) {
                    Logger.getLogger(DoMerge.class).error(e);
                }
            }
            if(!"".equals(flabel.trim())){
                chineseLabel = "【" + flabel + "】";
            }
        }
        return chineseLabel;
    }

    /**
     * Characters in the CJK range, uppercase A-Z and '.' count 2 and all others count 1. Once the
     * running total exceeds 12, the string is cut before that character and "..." is appended. For
     * example, in "ABCDEFG" the F brings the total to 12 and the G to 14, so the result is
     * "ABCDEF...". A string that fits comes back unchanged.
     */
    public static String getStringLength(String s){
        int length = 0;
        String chinese = "[\u4e00-\u9fa5]";
        String big = "[A-Z]";
        for(int i = 0 ; i < s.length() ; i ++){
            String temp = s.substring(i,i+1);
            if(!temp.matches(chinese) && !temp.matches(big) && !temp.contains(".")){
                length ++;
            }else{
                length +=2;
            }
            if(length>12){
                s = s.substring(0,i);
                s = s + "...";
                break;
            }
        }
        return s;
    }
}
