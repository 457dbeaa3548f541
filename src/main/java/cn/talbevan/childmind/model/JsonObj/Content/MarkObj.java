/*
 * Holds the two rating lists, which both start empty, with plain getters and setters over the same
 * fields.
 */
package cn.talbevan.childmind.model.JsonObj.Content;

import java.util.ArrayList;
import java.util.List;

import cn.talbevan.utils.json.JSONBean;

/**
 * The rating categories the parent chose (selectedItems) and the others (unselectedItems).
 */
public class MarkObj extends JSONBean {
    public List<MarkItem> selectedItems = new ArrayList<MarkItem>();
    public List<MarkItem> unselectedItems = new ArrayList<MarkItem>();

    public MarkObj() {
    }

    public List<MarkItem> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(List<MarkItem> selectedItems) {
        // Stores the given list itself, so a null, or a list the caller changes later, shows
        // through the getter.
        this.selectedItems = selectedItems;
    }

    public List<MarkItem> getUnselectedItems() {
        return unselectedItems;
    }

    public void setUnselectedItems(List<MarkItem> unselectedItems) {
        this.unselectedItems = unselectedItems;
    }
}
