/*
 * Plain holder for an action's type, name, short name and a list of attribute maps, reachable both
 * as public fields and through setters and getters. ActionType has no accessor, so it is read or
 * written only through the field.
 */
package jaltetix.phone.utils;

import java.util.ArrayList;
import java.util.Map;

public class ActionField {
    public String ActionType;
    public String ActionName;
    public String ShortActionName;
    /**
     * Each map holds one set of string attributes; setActionAttr stores the given list itself, so
     * later changes by the caller show through here.
     */
    public ArrayList<Map<String, String>> ActionAttr;

    public void setShortActionName(String shortActionName) {
        this.ShortActionName = shortActionName;
    }
    public String getShortActionName() {
        return this.ShortActionName;
    }

    public String getActionName() {
        return ActionName;
    }

    public ArrayList<Map<String, String>> getActionAttr(){
        return ActionAttr; 
    }

    public void setActionName(String ActionName) {
        this.ActionName = ActionName;
    }
    public void setActionAttr(ArrayList<Map<String, String>> ActionAttr) {
        this.ActionAttr = ActionAttr;
    }

}
