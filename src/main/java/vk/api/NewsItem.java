/*
 * Holds one item from the user's news feed and builds it from JSON through the static parse
 * method. parse fills the public fields in a fixed order, and keys read later replace values from
 * keys read earlier. When the item has a copy_history array, its first entry replaces the author,
 * counters, text and attachments, so the item shows the reposted content. The display text and
 * word list are built last from the final text, and the WallNews getters return the stored fields.
 * compareTo decides whether two items stand for the same post.
 */
package vk.api;

import android.app.Activity;
import android.util.Log;

import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vk.interfac.WallNews;

//Класс новости из ленты пользователя
public class NewsItem implements WallNews
{
    /**
     * Set from "type", then overwritten by "post_type" when that key is present.
     */
    public String type;
    /**
     * Read from "source_id" and then from "owner_id", so owner_id wins when both exist; both are
     * parsed from the value's string form.
     */
    public Long source_id;
    /**
     * Boxed, yet parse always assigns it through optLong, which yields 0 for a missing key; a
     * copy_history entry replaces it with that entry's owner_id.
     */
    public Long copy_owner_id;
    /**
     * Set only from the first copy_history entry's id; otherwise it stays 0.
     */
    public long copy_post_id;
    public long date;
    public long post_id;
    public String text;
    public ArrayList<Attachment> attachments;
    public ArrayList<Photo> photos;
    public ArrayList<Photo> photo_tags;
    /**
     * Raw JSON text of the comments list, kept as a string and not parsed here.
     */
    public String comments_json;
    public int like_count;
    public boolean user_like;
    public boolean comment_can_post;
    public int comment_count;
    public long repost_count;
    public boolean user_repost;
    /**
     * Stays null unless the item or its first copy_history entry supplies from_id.
     */
    public Long from_id;
    /**
     * Value of post_source.data; null when that key is absent.
     */
    public String data=null;
    /**
     * Words taken from the final text by lib.getWords at the end of parse.
     */
    ArrayList<String> HashTags;
    public Geo geo;
    /**
     * Created empty by the constructor and passed to lib.smileText when the display text is built;
     * getGroupsMap returns this same instance.
     */
    public Map<String, String> groups;
	/**
	 * User ids of new friends; null unless the item has a friends block.
	 */
	public ArrayList<String> friends;
    public ArrayList<Note> notes;

    /**
     * Filled only through the four setters below; parse never sets them.
     */
    public String _name=null;
    public String _url=null;
    public String _resenderName=null;
    public String _resenderUrl=null;


    /**
     * Display text prepared once in parse; getSmileText returns it whatever activity is passed.
     */
    public CharSequence BodySequence;

    /**
     * A new item starts with empty attachment, photo, photo tag, hash tag and group collections,
     * while friends and notes stay null.
     */
    public NewsItem()
    {
        copy_owner_id=null;
        from_id=null;
        data=null;
        repost_count=0;
        user_repost=false;
        attachments=new ArrayList<Attachment>();
        photos = new ArrayList<Photo>();
        photo_tags = new ArrayList<Photo>();
        HashTags = new ArrayList<String>();
        groups = new HashMap<String, String>();
       _name=null;
    	_url=null;
    	_resenderName=null;
    	_resenderUrl=null;

    }

    @Override
    public Long GetSourceId()
    {
        return source_id;
    }

    @Override
    public Long getCopyOwnerId() {
        return copy_owner_id;
    }

    /**
     * Boxes the primitive copy_post_id, so the result is never null and is 0 for items without
     * copy_history.
     */
    @Override
    public Long getCopyPostId() {
        return copy_post_id;
    }

    @Override
    public void SetName(String name)
    {
    	_name = name;
    }
    @Override
    public void SetUrl(String url)
    {
    	_url = url;
    }

    @Override
    public void SetResenderName(String name)
    {
    	_resenderName = name;
    }

    @Override
    public void SetResenderUrl(String url)
    {
    	_resenderUrl = url;
    }


    /**
     * News items always report that they are not wall posts.
     */
    @Override
    public Boolean IsWall()
    {
    	return false;
    }



    /**
     * is_comments matters only for items of type "photo". A missing "date", or a comments, likes
     * or reposts block that lacks its required inner keys, throws JSONException, and a non-numeric
     * source_id or owner_id throws NumberFormatException.
     */
    public static NewsItem parse(JSONObject jitem,  boolean is_comments) throws JSONException
    {
    	NewsItem newsitem = new NewsItem();

        if (!jitem.isNull("type"))
    	{
    		newsitem.type=jitem.getString("type");
    	}

        // post_source is read only for its data field.
        if(!jitem.isNull("post_source"))
        {
            JSONObject o = jitem.optJSONObject("post_source");
            if(!o.isNull("data"))
            {
                newsitem.data=o.getString("data");
            }
        }
    	if (!jitem.isNull("post_type"))
    	{
    		newsitem.type=jitem.getString("post_type");
    	}
    	if (!jitem.isNull("source_id"))
    	{
    		newsitem.source_id=Long.parseLong(jitem.getString("source_id"));
    	}


        // Read after source_id, so an owner_id value replaces it.
        if (!jitem.isNull("owner_id"))
    	{
    		newsitem.source_id=Long.parseLong(jitem.getString("owner_id"));
    	}

        // optString returns an empty string for a missing key, and the check below then leaves
        // from_id null.
        String from_id = jitem.optString("from_id");
    	if (from_id!=null && !from_id.equals(""))
    	{
    		newsitem.from_id=Long.parseLong(from_id);
    	}

    	// date is required, because getLong throws JSONException when it is absent.
    	newsitem.date=jitem.getLong("date");
    	if (!jitem.isNull("post_id"))
    	{
    		newsitem.post_id=jitem.optLong("post_id");
    	}
        // Read after post_id, so "id" overrides it when both exist.
        if (!jitem.isNull("id"))
        {
            newsitem.post_id=jitem.optLong("id");
        }
    	newsitem.text=Api.unescape(jitem.optString("text"));




    	// optLong gives 0 for a missing key, so after this line copy_owner_id is 0, not null.
    	newsitem.copy_owner_id=jitem.optLong("copy_owner_id");

    	// Top-level attachments are preferred, and the first copy_history entry's attachments are
    	// used only when they are absent.
    	JSONArray attachments = jitem.optJSONArray("attachments");
    	if (attachments==null)
    	{
    		JSONArray copy_history = jitem.optJSONArray("copy_history");
            if(copy_history!=null)
            {
                JSONObject o = copy_history.optJSONObject(0);
                attachments = o.optJSONArray("attachments");
            }
    	}
        JSONObject geo_json = jitem.optJSONObject("geo");
    	// When copy_history exists, the block below replaces this list by parsing the repost's
    	// attachments again with the repost's owner id.
    	newsitem.attachments = Attachment.parseAttachments(attachments, newsitem.source_id, newsitem.copy_owner_id,geo_json);



        // count defaults to 0, but can_post is read with getInt and must be present.
        if (jitem.has("comments"))
        {
            JSONObject jcomments = jitem.getJSONObject("comments");
            newsitem.comment_count = jcomments.optInt("count", 0);
            newsitem.comment_can_post = jcomments.getInt("can_post")==1;
            JSONArray x = jcomments.optJSONArray("list");
            if (x!=null)
                newsitem.comments_json=x.toString();
        }
        if (jitem.has("likes"))
        {
            JSONObject jlikes = jitem.getJSONObject("likes");
            newsitem.like_count = jlikes.getInt("count");
            newsitem.user_like=jlikes.getInt("user_likes")==1;
        }
        if (jitem.has("reposts"))
        {
            JSONObject jcomments = jitem.getJSONObject("reposts");
            newsitem.repost_count = jcomments.getLong("count");
            newsitem.user_repost = jcomments.getInt("user_reposted")==1;
        }

        // The first copy_history entry is the reposted post. Its from_id, owner_id, id, text and
        // attachments always replace the values read above, and its likes and reposts replace them
        // only when present. source_id and date keep the outer item's values.
        if (jitem.has("copy_history"))
        {
            JSONObject o = jitem.optJSONArray("copy_history").optJSONObject(0);
            // optLong yields 0 when the entry has no from_id, so from_id becomes 0 instead of
            // staying null.
            newsitem.from_id=o.optLong("from_id");
            newsitem.copy_owner_id=o.optLong("owner_id");
            newsitem.copy_post_id=o.optLong("id");
            if (o.has("likes"))
            {
                JSONObject jlikes = o.getJSONObject("likes");
                newsitem.like_count = jlikes.getInt("count");
                newsitem.user_like = jlikes.getInt("user_likes") == 1;
            }
            if (o.has("reposts"))
            {
                JSONObject jcomments = o.getJSONObject("reposts");
                newsitem.repost_count = jcomments.getLong("count");
                newsitem.user_repost = jcomments.getInt("user_reposted")==1;
            }
            newsitem.text=Api.unescape(o.optString("text"));
            JSONArray r_attachments = o.optJSONArray("attachments");
            newsitem.attachments = Attachment.parseAttachments(r_attachments, newsitem.source_id, newsitem.copy_owner_id,geo_json);
        }
        // Replaces the constructor's empty list with one Photo for each entry of the block's
        // required items array.
        if (jitem.has(NewsJTags.PHOTO_TAGS))
        {
            JSONObject jph = jitem.optJSONObject(NewsJTags.PHOTO_TAGS);
            Log.v("",""+jph.optInt("count"));
            JSONArray jphoto_tags = jph.getJSONArray("items");
            newsitem.photo_tags = new ArrayList<Photo>();
            for (int j = 0; j < jphoto_tags.length(); j++)
            {
                JSONObject jphoto_tag = (JSONObject) jphoto_tags.get(j);
                Photo photo = Photo.parse(jphoto_tag);
                newsitem.photo_tags.add(photo);

            }
        }
        if (jitem.has(NewsJTags.PHOTOS))
        {
            JSONObject jph = jitem.optJSONObject(NewsJTags.PHOTOS);
            Log.v("", "" + jph.optInt("count"));
            JSONArray jphotos = jph.getJSONArray("items");
            newsitem.photos = new ArrayList<Photo>();
            for (int j = 0; j < jphotos.length(); j++)
            {
                JSONObject jphoto = (JSONObject) jphotos.get(j);
                Photo photo = Photo.parse(jphoto);
                newsitem.photos.add(photo);
            }
        }
        // For a photo item parsed in comment context, the item object itself is the photo, so any
        // photos list built above is replaced by that single photo.
        if (newsitem.type.equals("photo") && is_comments)
        {
            newsitem.photos = new ArrayList<Photo>();
            Photo photo = Photo.parse(jitem);
            newsitem.photos.add(photo);
        }

         // Новые друзья
        if (jitem.has(NewsJTags.FRIENDS))
        {
            JSONObject ob = jitem.getJSONObject(NewsJTags.FRIENDS);
            JSONArray jfriends = ob.getJSONArray("items");
            newsitem.friends = new ArrayList<String>();
            for (int j = 0; j < jfriends.length(); j++)
            {
                JSONObject jfriend = (JSONObject) jfriends.get(j);
                newsitem.friends.add(jfriend.getString("user_id"));
            }
        }

        // Новая заметка
        if (jitem.has(NewsJTags.NOTES))
        {
            JSONObject jn = jitem.getJSONObject(NewsJTags.NOTES);
            JSONArray jnotes = jn.getJSONArray("items");
            newsitem.notes = new ArrayList<Note>();

            for (int j = 0; j < jnotes.length(); j++)
            {
                JSONObject jnote = (JSONObject) jnotes.get(j);

                Note note = Note.parse(jnote,false);
                newsitem.notes.add(note);
            }
        }

        // Built after every assignment to text, so it reflects the repost text when copy_history
        // was present. Tags are stripped before smileys are applied, and the main screen instance
        // serves as context.
        newsitem.BodySequence = lib.smileText(ActivityMainScreen._instance, lib.removeTags(newsitem.getText()), newsitem.groups);
        // Words come from the text before tag stripping.
        newsitem.HashTags = lib.getWords(newsitem.getText());

        return newsitem;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public Long getDate()
    {
        return date;
    }

    @Override
    public ArrayList<Attachment> getAttachements()
    {
        return attachments;
    }

    @Override
    public ArrayList<Photo> getPhoto()
    {
        return photos;
    }
    @Override
    public ArrayList<Photo> getPhotoTags()
    {
        return photo_tags;
    }

    /**
     * News items carry no recipient id, so this is always null.
     */
    @Override
    public Long getToId()
    {
        return null;
    }

    @Override
    public Long getId()
    {
        return post_id;
    }

    @Override
    public Boolean UserIsRepost()
    {
        return user_repost;

    }

    @Override
    public long RepostCount()
    {
        return repost_count;
    }

    @Override
    public Boolean UserIsLike()
    {
        return user_like;
    }

    @Override
    public long LikeCount()
    {
        return like_count;
    }

    @Override
    public Boolean canComment()
    {
        return comment_can_post;
    }

    @Override
    public long commentCount()
    {
        return comment_count;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public ArrayList<String> getNewfriends()
    {
        return friends;
    }
    @Override
    public ArrayList<String> getHashTag()
    {
        return  HashTags;
    }
    @Override
    public CharSequence  getSmileText(Activity _Activity)
    {
        return  BodySequence;
    }

    @Override
    public String getData()
    {
        return data;
    }

    @Override
    public Map<String, String> getGroupsMap()
    {
        return groups;
    }

    /**
     * Returns true when both items have the same id and date, plus the same source id when both
     * source ids are known. getId and getDate box primitive fields, so they are never null, and
     * the branch taken depends only on whether either source id is null. Example: ids 5 and 5,
     * dates 100 and 100, source ids 7 and null take the second branch and return true; source ids
     * 7 and 8 take the first branch and return false.
     */
    public boolean compareTo(NewsItem ni_old)
    {
        boolean ret=true;
        if (getId()!=null && ni_old.getId()!=null && getDate()!=null && ni_old.getDate()!=null && GetSourceId()!=null && ni_old.GetSourceId()!=null )
        {
            if (getId().equals(ni_old.getId()) && getDate().equals(ni_old.getDate()) && GetSourceId().equals(ni_old.GetSourceId()))
            {
            }
            else
                ret = false;
        }
        else if (getId()!=null && ni_old.getId()!=null && getDate()!=null && ni_old.getDate()!=null)
        {
            if (getId().equals(ni_old.getId()) && getDate().equals(ni_old.getDate()))
            {
            }
            else
                ret = false;
        }
        else
        {
            ret = false;
        }

        return ret ;
    }
}
