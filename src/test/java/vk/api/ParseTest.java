/*
 * Feeds hand-written JSON replies, shaped as the server sends them, to Notifications.parse,
 * Message.parse and NewsItem.parse and checks the objects they build. The JSON uses single quotes,
 * which org.json accepts. Each test covers a point where a parser must choose. For a notification,
 * the type string decides the classes of its parent and feedback. A message appends its forwarded
 * messages to its attachments. A feed repost takes its text and counters from the copied post.
 */
package vk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server-shaped replies read through the program's own parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseTest
{
    @Test
    public void notificationsAreReadByTheirType() throws Exception
    {
        // Four items, each of a different shape: comment_post has a post parent and one comment as
        // feedback, like_photo has a photo parent and a list of likers, copy_post has a list of
        // owner and id pairs, and reply_topic has a topic parent and one comment.
        Notifications n = Notifications.parse(new JSONObject("{'last_viewed':150,'new_from':'10',"
                + "'profiles':[{'id':7,'first_name':'Anna','last_name':'Lind','sex':1}],"
                + "'groups':[{'id':3,'name':'Club','is_admin':1}],'items':["
                + "{'type':'comment_post','date':200,'parent':{'id':11,'owner_id':5,'from_id':5,'text':'Hello &amp; bye'},"
                + "'feedback':{'id':90,'from_id':7,'date':201,'text':'Nice','likes':{'count':2,'user_likes':1}}},"
                + "{'type':'like_photo','date':100,'parent':{'id':12,'owner_id':5,'photo_604':'p.jpg','likes':{'count':4,'user_likes':0}},"
                + "'feedback':{'count':2,'items':[{'from_id':7},{'from_id':8}]}},"
                + "{'type':'copy_post','date':90,'parent':{'id':13,'owner_id':5},'feedback':{'items':[{'owner_id':-3,'id':40}]}},"
                + "{'type':'reply_topic','date':80,'parent':{'id':4,'owner_id':-3,'title':'Rules'},'feedback':{'id':91,'from_id':8,'text':'Yes'}}]}"));
        assertEquals(Long.valueOf(150), n.last_viewed);
        assertEquals("10", n.new_from);
        assertEquals("Anna", n.profiles.get(0).first_name);
        assertEquals(Integer.valueOf(1), n.profiles.get(0).sex);
        // An is_admin of 1 becomes true.
        assertTrue(n.groups.get(0).is_admin);
        assertEquals(4, n.notifications.size());

        Notification comment = n.notifications.get(0);
        assertEquals(Long.valueOf(200), comment.date);
        WallMessage post = (WallMessage) comment.parent;
        // The entity &amp; in the text comes back as &, so the parser unescapes HTML entities.
        assertEquals("Hello & bye", post.getText());
        // getToId gives the parent's owner_id, 5.
        assertEquals(Long.valueOf(5), post.getToId());
        Comment c = (Comment) comment.feedback;
        assertEquals(90, c.cid);
        assertEquals(7, c.from_id);
        assertEquals("Nice", c.message);
        // likes.count becomes like_count, and user_likes 1 becomes user_like true.
        assertEquals(2, c.like_count);
        assertTrue(c.user_like);

        Photo liked = (Photo) n.notifications.get(1).parent;
        // Photo keeps owner_id as the string "5".
        assertEquals("5", liked.owner_id);
        // photo_604 is read into src_big.
        assertEquals("p.jpg", liked.src_big);
        assertEquals(Integer.valueOf(4), liked.like_count);
        @SuppressWarnings("unchecked")
        ArrayList<Long> likers = (ArrayList<Long>) n.notifications.get(1).feedback;
        assertEquals(2, likers.size());
        // The likers are the feedback items' from_id values in order, 7 then 8, so index 1 is 8.
        assertEquals(Long.valueOf(8), likers.get(1));

        @SuppressWarnings("unchecked")
        ArrayList<IdsPair> copies = (ArrayList<IdsPair>) n.notifications.get(2).feedback;
        assertEquals(-3, copies.get(0).owner_id);

        GroupTopic topic = (GroupTopic) n.notifications.get(3).parent;
        assertEquals(4, topic.tid);
        // tid is the parent's id, 4, and gid is its owner_id -3 with the sign dropped, giving 3.
        assertEquals(3, topic.gid);
        assertEquals("Rules", topic.title);
        assertEquals("Yes", ((Comment) n.notifications.get(3).feedback).message);
    }

    @Test
    public void messageKeepsItsAttachmentsAndForwards() throws Exception
    {
        Message m = Message.parse(new JSONObject("{'id':501,'user_id':7,'date':1400000000,'read_state':0,'out':1,"
                + "'title':' ... ','body':'See &quot;this&quot;','chat_id':2,'chat_active':[7,8],"
                + "'attachments':[{'type':'photo','photo':{'id':3,'album_id':-3,'owner_id':7,'photo_130':'s.jpg','width':640,'height':480}},"
                + "{'type':'sticker','sticker':{'id':55,'photo_128':'st.png'}},"
                + "{'type':'doc','doc':{'id':9,'owner_id':7,'title':'cv.pdf','ext':'pdf','size':2048}},"
                + "{'type':'wall','wall':{'id':21,'owner_id':-3,'from_id':-3,'text':'','copy_history':[{'id':4,'owner_id':6,'text':'orig'}]}}],"
                + "'fwd_messages':[{'user_id':8,'date':1300000000,'body':'earlier'}]}"));
        // The id 501 is kept as the string "501", and user_id becomes uid.
        assertEquals("501", m.mid);
        assertEquals(7, m.uid);
        // The date is kept as a string.
        assertEquals(1400000000L, Long.parseLong(m.date));
        assertEquals(0, Integer.parseInt(m.read_state));
        assertTrue(m.is_out);
        // The entities &quot; are decoded to plain quotes.
        assertEquals("See \"this\"", m.body);
        assertEquals(Long.valueOf(2), m.chat_id);
        // There are five attachments: the four given, plus the single forwarded message appended
        // last.
        assertEquals(5, m.attachments.size());

        Attachment photo = m.attachments.get(0);
        assertEquals("photo", photo.type);
        assertEquals(3, photo.photo.pid);
        assertEquals("7", photo.photo.owner_id);
        // photo_130 is read into src, and width stays an Integer.
        assertEquals("s.jpg", photo.photo.src);
        assertEquals(Integer.valueOf(640), photo.photo.width);
        assertEquals(55, m.attachments.get(1).sticker.id);
        assertEquals("pdf", m.attachments.get(2).document.ext);
        assertEquals(2048, m.attachments.get(2).document.size);
        WallMessage repost = m.attachments.get(3).wallMessage;
        // A wall attachment with copy_history takes copy_owner_id 6 and copy_post_id 4 from its
        // first entry, and its text "orig" replaces the empty outer text.
        assertEquals(6, repost.copy_owner_id);
        assertEquals(4, repost.copy_post_id);
        assertEquals("orig", repost.getText());
        Attachment forwarded = m.attachments.get(4);
        // A forwarded message is stored as an attachment of type "message".
        assertEquals("message", forwarded.type);
        assertEquals("earlier", forwarded.message.body);
        assertEquals(8, forwarded.message.uid);
    }

    @Test
    public void feedRepostTakesTheOriginalsTextAndCounters() throws Exception
    {
        NewsItem n = NewsItem.parse(new JSONObject("{'type':'post','source_id':-10,'post_id':7,'date':1500,'from_id':-10,"
                + "'text':'My comment','likes':{'count':1,'user_likes':0},'reposts':{'count':0,'user_reposted':0},"
                + "'comments':{'count':2,'can_post':1,'list':[{'id':1,'from_id':3,'text':'first'}]},"
                + "'copy_history':[{'id':40,'owner_id':6,'from_id':6,'text':'Original #news','likes':{'count':9,'user_likes':1},"
                + "'reposts':{'count':3,'user_reposted':1},'attachments':[{'type':'video','video':{'id':2,'owner_id':6,'title':'Clip'}}]}]}"), false);
        assertEquals(7, n.post_id);
        assertEquals(Long.valueOf(-10), n.source_id);
        // The copy ids come from copy_history: owner 6 and post 40, not the outer -10 and 7.
        assertEquals(Long.valueOf(6), n.getCopyOwnerId());
        assertEquals(Long.valueOf(40), n.getCopyPostId());
        // The text shown is the original's, not the reposter's "My comment".
        assertEquals("Original #news", n.getText());
        // The likes come from the original too: count 9 with user_likes 1, instead of the outer 1
        // and 0.
        assertEquals(9, n.LikeCount());
        assertTrue(n.UserIsLike());
        assertEquals(3, n.RepostCount());
        // The comment count 2 and can_post come from the outer item, because the original has no
        // comments block.
        assertEquals(2, n.commentCount());
        assertTrue(n.canComment());
        // The attachments come from the original.
        assertEquals("Clip", n.getAttachements().get(0).video.title);
        // The hashtag is taken out of the original's text.
        assertEquals("#news", n.getHashTag().get(0));
        // comments_json keeps the raw comment list for Comment.parse to read later.
        assertEquals("first", Comment.parse(new org.json.JSONArray(n.comments_json).getJSONObject(0)).message);
    }
}
