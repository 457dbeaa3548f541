/*
 * Adds the channel's id, name and type to the inherited items and recordNum.
 */
package cn.talbevan.childmind.model.JsonObj.ContentList;

/**
 * A page of one channel's serials (URLCenter.getChannelListContent).
 */
public class ChannelSerialList extends SerialList {
    public int channelID;
    public String channelName;
    public int channelType;
}
