/*
 * Maps one serial to a FinalDb row keyed by serialId and adds a compact JSON form for passing a
 * serial between screens. toJSONString writes only serialId, serialType, title and cover, and
 * fromJSONString reads exactly those back, so serialJSON and updateTime do not survive the round
 * trip.
 */
package cn.talbevan.childmind.model.download;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The serial a downloaded chapter belongs to, stored with FinalDb under the primary key serialId.
 * serialJSON keeps the serial detail as the server gave it, so the downloads can be shown and
 * played without the network.
 */
@Table(name = "DownloadSerial")
public class DownloadSerial {

	@Id(column = "serialId")
	private String serialId;
	@Property(column = "serialType")
	private int serialType;
	@Property(column = "title")
	private String title;
	@Property(column = "cover")
	private String cover;
	@Property(column = "serialJSON")
	private String serialJSON;
	@Property(column = "updateTime")
	private long updateTime;

	public DownloadSerial() {
	}

	public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public int getSerialType() {
		return serialType;
	}

	public void setSerialType(int serialType) {
		this.serialType = serialType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getSerialJSON() {
		return serialJSON;
	}

	public void setSerialJSON(String serialJSON) {
		this.serialJSON = serialJSON;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * The short form handed to AnimationLevelTwoActivity ("SerialJson").
	 */
	public String toJSONString() {
		JSONObject json = new JSONObject();
		// In org.json, putting a null value removes the key, so a null title is simply absent from
		// the output.
		try {
			json.put("serialId", serialId);
			json.put("serialType", serialType);
			json.put("title", title);
			json.put("cover", cover);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	/**
	 * Reads the form toJSONString writes; null for a null or broken string.
	 */
	public static DownloadSerial fromJSONString(String text) {
		if (text == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(text);
			DownloadSerial serial = new DownloadSerial();
			// The null defaults make absent keys read back as null, matching the nulls
			// toJSONString left out; a missing serialType reads as 0.
			serial.serialId = json.optString("serialId", null);
			serial.serialType = json.optInt("serialType");
			serial.title = json.optString("title", null);
			serial.cover = json.optString("cover", null);
			return serial;
		} catch (JSONException e) {
			return null;
		}
	}
}
