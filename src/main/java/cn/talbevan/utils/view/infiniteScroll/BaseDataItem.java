package cn.talbevan.utils.view.infiniteScroll;

import cn.talbevan.utils.json.JSONBean;

/**
 * Base type of the JSON list items that the lists and the scroll banner show (home items,
 * chapters, serials). It adds no fields of its own; each item type names its own display fields.
 */
public class BaseDataItem extends JSONBean {
}
