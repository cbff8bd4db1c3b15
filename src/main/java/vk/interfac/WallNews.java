/*
 * Declares one wall or news-feed entry: ids, date, text, photos, tags, attachments, like, repost
 * and comment counts, plus four setters for name and link. Extending Serializable makes every
 * implementation Serializable.
 */
package vk.interfac;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import vk.api.Attachment;
import vk.api.Photo;

public interface WallNews extends Serializable {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Needs an Activity as the context for building the returned CharSequence.
	 */
	public CharSequence getSmileText(Activity context);
	public Long getId();
	public Long getToId();
	public Long getDate();
	public String getText();
	public String getData();
	public String getType();
	public Long getCopyPostId();
	public Long getCopyOwnerId();
	public ArrayList<Photo> getPhoto();
	public Long GetSourceId();
	public Boolean IsWall();
	public Map<String, String> getGroupsMap();
	public ArrayList<String> getNewfriends();
	public ArrayList<Photo> getPhotoTags();
	public ArrayList<String> getHashTag();
	public ArrayList<Attachment> getAttachements();
	/**
	 * Получить количество лайков под записью
	 */
	public long LikeCount();
	/**
	 * Количество репостов под записью
	 */
	public long RepostCount();
	/**
	 * Лайкнул ли пользователь?
	 */
	public Boolean UserIsLike();
	public Boolean UserIsRepost();
	public long commentCount();
	public Boolean canComment();
	/**
	 * Unlike the getters, these four setters change the entry, so implementations are mutable.
	 */
	public void SetResenderUrl(String url);
	public void SetResenderName(String name);
	public void SetName(String name);
	public void SetUrl(String url);
}
