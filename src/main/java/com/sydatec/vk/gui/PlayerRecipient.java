/*
 * A media-player strip that shows the current song, the play, next and previous buttons and the
 * playback seek bar, and passes button presses to AudioService. It registers itself with
 * RecipientsManager as a Recipient, and receives song changes (type 4) and service actions (type
 * 6) through send(). The static isPlay flag and the _instances list are shared by every
 * PlayerRecipient, so a play press or a toggle action repaints the play icon on every active strip
 * at once. The strip stays hidden until activatePlayer() slides it in. deactivatePlayer() slides
 * it out when the notification is closed.
 */
package com.sydatec.vk.gui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.sydatec.mifril.PlayerActivity;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.service.AudioService;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Audio;

public class PlayerRecipient extends LinearLayout implements Recipient {

    /**
     * True from activatePlayer() until deactivatePlayer(). It also decides whether a reattached
     * view goes back into _instances.
     */
    Boolean isActivate = false;

    /**
     * Scales the bitmap to a 64dp square and multiplies it by the given tint. The drawable must be
     * a BitmapDrawable, or the cast throws ClassCastException. Any earlier filter is cleared
     * first, so tints do not build up on a shared drawable.
     */
    private Drawable resize(Drawable image, int color) {
        image.clearColorFilter();
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        int size = lib.DPtoPixel(getContext(), 64);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, false);
        image = new BitmapDrawable(bitmapResized);
        image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return image;
    }

    private void init() {
        View vi = LayoutInflater.from(getContext()).inflate(R.layout.gui_recipient_player, null);
        vi.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(vi);
        playerQuery = new AQuery(vi);

        playerQuery.id(R.id.gui_seek_bar).getSeekBar().setThumb(lib.applyColorFilter(getContext(), R.drawable.pxl_thm, R.attr.like_color_filter));

        // An empty or missing content description selects the compact drawer variant. In that
        // variant the open-player button, shuffle, repeat and the background colour are all
        // dropped.
        CharSequence cdesc = getContentDescription();
        if (cdesc == null || cdesc.length() == 0) {
            drawler = true;
            playerQuery.id(R.id.gui_open_player).gone();
            playerQuery.id(R.id.root).backgroundColor(getResources().getColor(android.R.color.transparent));
            playerQuery.id(R.id.gui_song_name).textColor(getResources().getColor(lib.getIntFromTheme(getContext(), R.attr.drawler_text_color)));
            playerQuery.id(R.id.an_shufle).gone();
            playerQuery.id(R.id.an_repeat).gone();
        } else {
            drawler = false;
            playerQuery.id(R.id.an_shufle).visible();
            playerQuery.id(R.id.an_repeat).visible();

            boolean Playmode = Settings.getAudioPlayerSet(getContext(), "PLAY_MODE_AUDIO");
            boolean mixing = Settings.getAudioPlayerSet(getContext(), "MIXING_AUDIO");

            ToggleButton shufle = (ToggleButton) playerQuery.id(R.id.an_shufle).getView();
            ToggleButton repeat = (ToggleButton) playerQuery.id(R.id.an_repeat).getView();

            // The listeners are attached before the checked() calls below, so those calls fire
            // them. Because a value is written only when it differs from the stored setting, the
            // initial sync never writes anything.
            shufle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (Settings.getAudioPlayerSet(getContext(), "MIXING_AUDIO") != isChecked) {
                        Settings.setAudioPlayerSet(getContext(), "MIXING_AUDIO", isChecked);
                    }
                }
            });

            repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (Settings.getAudioPlayerSet(getContext(), "PLAY_MODE_AUDIO") != isChecked) {
                        Settings.setAudioPlayerSet(getContext(), "PLAY_MODE_AUDIO", isChecked);
                    }
                }
            });

            playerQuery.id(R.id.an_shufle).checked(mixing);
            playerQuery.id(R.id.an_repeat).checked(Playmode);
            playerQuery.id(R.id.root).backgroundColor(getResources().getColor(lib.getIntFromTheme(getContext(), R.attr.global_alpha)));
        }
        // The strip starts hidden and only appears through activatePlayer().
        playerQuery.id(R.id.root).gone();
        playerQuery.id(R.id.root).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PlayerActivity.class);
                getContext().startActivity(intent);
            }
        });

        // The drawer variant uses the drawer text colour and the full variant uses the header
        // colour. Every icon tint in this class is chosen this way.
        final int theme = (drawler) ? R.attr.drawler_text_color : R.attr.head_text_color;
        int color = getResources().getColor(lib.getIntFromTheme(getContext(), theme));

        Drawable D = resize(getResources().getDrawable(android.R.drawable.ic_media_next), color);
        playerQuery.id(R.id.an_next).image(D);
        playerQuery.id(R.id.an_next).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioService.nextStart();
            }
        });

        D = resize(getResources().getDrawable(android.R.drawable.ic_media_previous), color);
        playerQuery.id(R.id.an_prev).image(D);
        playerQuery.id(R.id.an_prev).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioService.prevStart();
            }
        });

        playerQuery.id(R.id.an_play).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playset() runs before isPlay flips, so it paints the state being entered. If
                // isPlay is false, every instance gets the pause icon, and then isPlay becomes
                // true.
                for (int i = 0; i < _instances.size(); i++) {
                    _instances.get(i).Playset();
                }
                isPlay = !isPlay;
                AudioService.PlaySong();
            }
        });
        // Registration happens here, at construction. A view that is detached and then attached
        // again is registered again in onAttachedToWindow().
        Reg();
    }

    public PlayerRecipient(Context context) {
        super(context);
        init();
    }

    public PlayerRecipient(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerRecipient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Query bound to the inflated layout. Every child lookup in this class goes through it.
     */
    AQuery playerQuery;
    /**
     * Static and shared by all instances. It holds the playback state that the next Playset() call
     * paints from.
     */
    public static Boolean isPlay = false;
    /**
     * Strips that are currently activated. Their play icons are refreshed together.
     */
    public static final ArrayList<PlayerRecipient> _instances = new ArrayList<PlayerRecipient>();
    Boolean drawler = false;
    /**
     * Set only by onDetachedFromWindow(), so onAttachedToWindow() registers again only after a
     * real detach. The first attach skips it because init() already registered.
     */
    boolean detached = false;

    /**
     * Shows the pause icon while isPlay is false and the play icon while it is true. Callers flip
     * isPlay afterwards.
     */
    public void Playset() {
        final int theme = (drawler) ? R.attr.drawler_text_color : R.attr.head_text_color;
        int color = getResources().getColor(lib.getIntFromTheme(getContext(), theme));
        if (isPlay == false) {
            Drawable D = resize(getResources().getDrawable(android.R.drawable.ic_media_pause), color);
            playerQuery.id(R.id.an_play).image(D);
        } else {
            Drawable D = resize(getResources().getDrawable(android.R.drawable.ic_media_play), color);
            playerQuery.id(R.id.an_play).image(D);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        UnReg();
        // Removing the view keeps shared icon refreshes from reaching a view that is off screen.
        _instances.remove(this);
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached) {
            detached = false;
            Reg();
            // Only a strip that was active before the detach goes back into the shared list.
            if (isActivate && !_instances.contains(this)) {
                _instances.add(this);
            }
        }
    }

    @Override
    public void UnReg() {
        AudioService.unregisterProgressBar(playerQuery.id(R.id.gui_seek_bar).getSeekBar());
        RecipientsManager.getInstance().UnRegisterRecipient(this);

    }

    @Override
    public void Reg() {
        AudioService.registerProgressBar(playerQuery.id(R.id.gui_seek_bar).getSeekBar());
        RecipientsManager.getInstance().RegisterRecipient(this);

    }

    @Override
    public void send(int type, Object what) {
        final int theme = (drawler) ? R.attr.drawler_text_color : R.attr.head_text_color;
        int color = getResources().getColor(lib.getIntFromTheme(getContext(), theme));

        if (type == 4) {
            // The old title is cleared first, so a null song leaves the field empty rather than
            // stale.
            playerQuery.id(R.id.gui_song_name).text("");
            if (what == null) return;
            Audio au = (Audio) what;
            playerQuery.id(R.id.gui_song_name).text(au.artist + " - " + au.title);
        }
        if (type == 6) {
            String action = (String) what;

            if ("playService.ACTION_TOGGLE_PLAYBACK".equals(action)) {
                // activatePlayer() resets isPlay only on first activation, so it is forced to
                // false here. Playset() then paints pause on every instance, and isPlay ends as
                // true.
                activatePlayer();
                isPlay = false;
                for (int i = 0; i < _instances.size(); i++) {
                    _instances.get(i).Playset();
                }
                isPlay = !isPlay;
                AudioService.registerProgressBar(playerQuery.id(R.id.gui_seek_bar).getSeekBar());

            } else if ("playService.ACTION_NEXT_SONG".equals(action)) {
                AudioService.registerProgressBar(playerQuery.id(R.id.gui_seek_bar).getSeekBar());
                activatePlayer();

            } else if ("playService.ACTION_PREVIOUS_SONG".equals(action)) {
                AudioService.registerProgressBar(playerQuery.id(R.id.gui_seek_bar).getSeekBar());
                activatePlayer();

            } else if ("playService.ACTION_CLOSE_NOTIFICATION".equals(action)) {
                // The play icon is set directly on this strip only, because the strip is about to
                // leave _instances.
                Drawable D = resize(getResources().getDrawable(android.R.drawable.ic_media_play), color);
                playerQuery.id(R.id.an_play).image(D);

                AudioService.unregisterProgressBar(playerQuery.id(R.id.gui_seek_bar).getSeekBar());
                deactivatePlayer();
            }
        }
    }

    @TargetApi(12)
    private void deactivatePlayer() {
        // Guarded by isActivate, so a repeated close action does nothing.
        if (isActivate) {
            _instances.remove(_instances.indexOf(this));
            isActivate = false;
            isPlay = false;
            // Runs in two stages. When the panel fade-out ends, the root slides down by 64dp over
            // 300 ms, and it is hidden whether the slide ends or is cancelled.
            Animation.AnimationListener ASL = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playerQuery.id(R.id.root).getView().animate()
                            .setDuration(300)
                            .translationY(lib.DPtoPixel(getContext(), 64))
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    playerQuery.id(R.id.root).gone();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    playerQuery.id(R.id.root).gone();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                }
            };
            playerQuery.id(R.id.gui_play_panel).animate(R.anim.fadeout, ASL).gone();
        }
    }

    @TargetApi(12)
    private void activatePlayer() {
        if (!isActivate) {
            //проверяем на наличие инстанста
            if (!_instances.contains(this)) {
                _instances.add(this);
            }
            isActivate = true;
            isPlay = false;
            playerQuery.id(R.id.gui_open_player).gone();
            // Invisible rather than gone, so the panel keeps its space while the root slides up.
            playerQuery.id(R.id.gui_play_panel).invisible();
            playerQuery.id(R.id.root).visible();


            // Slides the root back to translationY 0, undoing the 64dp drop from
            // deactivatePlayer(). The panel and open button appear only after the slide ends.
            playerQuery.id(R.id.root).getView().animate()
                    .setDuration(300)
                    .translationY(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            playerQuery.id(R.id.gui_play_panel).animate(R.anim.fadein).visible();
                            // The open-player button exists only in the full variant.
                            if (!drawler) {
                                playerQuery.id(R.id.gui_open_player).animate(R.anim.push_right_in).visible();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

            // Brings the toggles back in line with the stored settings, which may have changed
            // while the strip was hidden.
            boolean Playmode = Settings.getAudioPlayerSet(getContext(), "PLAY_MODE_AUDIO");
            boolean mixing = Settings.getAudioPlayerSet(getContext(), "MIXING_AUDIO");

            playerQuery.id(R.id.an_shufle).checked(mixing);
            playerQuery.id(R.id.an_repeat).checked(Playmode);

        }

    }

}
